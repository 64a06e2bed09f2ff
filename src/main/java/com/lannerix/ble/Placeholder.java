/*
 * Declares an empty final class with no fields or methods.
 */
package com.lannerix.ble;

final class Placeholder{
}
