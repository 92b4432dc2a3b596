package com.ixnonor.crafts.fragment.newTracking

/** Defaults of the story images: the thumbnail Glide shows first is this fraction of the full size. */
class StoryImageDefaults private constructor() {
    val thumbnailMultiplier: Float = 0.1f

    companion object {
        private val instance = StoryImageDefaults()

        @JvmStatic
        fun getInstance() = instance
    }
}
