/*
 * Maps a reference source string to a resolved string, given the fromPLM flag.
 */
package com.eltetra.cds.engine;

public interface ReferenceResolver {
       String resolve(String refSrc, boolean fromPLM);
}
