package com.eltetra.css.engine.collect;

/**
 * A basic ICollection implementation
 */
public class BasicCollection extends AbstractCollection {

}
