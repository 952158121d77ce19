/*
 * Holds one track's name, url, description and type, all fixed at construction.
 */
package com.dravonex.lasthits;

/**
 * One track of a playlist.
 */
final class AudioItem {
    final String name;
    final String url;
    final String description;
    final String type;

    AudioItem(String name, String url, String description, String type) {
	this.name = name;
	this.url = url;
	this.description = description;
	this.type = type;
    }
}
