package com.obderio.cyrelin;

/**
 * This class was generated to have access to resources in library projects.
 * 
 * <p>All of the
 * final resource values inside are NOT final and are declared as public, unlike
 * a normal final R class. This is so that a library project can set the values
 * when depending on this package.
 */
public final class R {
  private R() {}
}
