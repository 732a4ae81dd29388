/*
 * Declares an empty public class with no fields or methods.
 */
package com.car.chat;

public class SingleChat {
}
