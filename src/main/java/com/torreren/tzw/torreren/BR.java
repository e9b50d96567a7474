/*
 * Data-binding id holder; its only entry is _all, equal to zero.
 */
package com.torreren.tzw.torreren;

public class BR {
  public static final int _all = 0;
}
