/*
 * Declares an empty IAP class with no fields or methods.
 */
package ru.evtevo.magicrunes.utils;

@SuppressWarnings("unused")
public class IAP {

}
