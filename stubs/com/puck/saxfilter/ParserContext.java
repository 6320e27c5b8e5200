// Stands in for the SAX filter pipeline library; holds only what the project calls.
package com.puck.saxfilter;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The locations being parsed on the current thread, innermost last.
 */
public class ParserContext {

	private static final ThreadLocal<Deque<String>> LOCATIONS = ThreadLocal.withInitial(ArrayDeque::new);

	public static void push(String location) {
		LOCATIONS.get().push(location);
	}

	public static String pop() {
		return LOCATIONS.get().pop();
	}
}
