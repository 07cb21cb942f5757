package com.solleLio;

/**
 * Marks AudioCacheService. The screens hold fields of this type but only ever set them to null.
 */
public interface AudioCacheStatusListener {
}
