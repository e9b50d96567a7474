/*
 * Empty class with no fields or methods, holding no state.
 */
package com.torreren.tzw.torreren;

public class DataBindingTriggerClass {
}
