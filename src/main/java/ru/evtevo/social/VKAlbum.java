/*
 * Holds one album id and renders it as text for request parameters.
 */
package ru.evtevo.social;

class VKAlbum {

    int id;

    @Override
    public String toString() {
        return "" + id;
    }
}
