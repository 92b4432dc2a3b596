package com.ixnonor.crafts.fragment.newTracking

import com.ixnonor.crafts.fragment.newTracking.model.Base
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface StoriesService {
    @GET("stories")
    fun getStory(
        @Query("id") id: String,
        @Query("type") type: String,
        @Query("installedFrom") installedFrom: String,
        @Query("language") language: String,
        @Query("version") version: String,
    ): Call<Base>
}
