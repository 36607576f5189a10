/*
 * Declares an empty public class with no fields or methods.
 */
package jp.co.evbelio.wol.resource;

public class Dummy {
}
