// Stand-in for the shadowsocks VPN core: the real tunnel is a device that cannot run here.
package com.github.shadowsocks.database

/** Keeps profiles in memory only. Ids count up from 1; [clear] starts them at 1 again. */
object ProfileManager {
    data class ExpandedProfile(val main: Profile)

    private val profiles = LinkedHashMap<Long, Profile>()
    private var nextId = 1L

    @Synchronized
    fun clear() {
        profiles.clear()
        nextId = 1L
    }

    /** All profiles in creation order, or null when there are none. */
    @Synchronized
    fun getActiveProfiles(): List<Profile>? = profiles.values.toList().ifEmpty { null }

    /** Gives [profile] the next id, stores it and returns it (the same instance). */
    @Synchronized
    fun createProfile(profile: Profile): Profile {
        profile.id = nextId++
        profiles[profile.id] = profile
        return profile
    }

    @Synchronized
    fun getProfile(id: Long): Profile? = profiles[id]
}
