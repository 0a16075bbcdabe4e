package com.github.prirara.util

import com.github.prirara.entity.VpnInfoEntity
import kotlin.random.Random

object WeightUtils {
    /**
     * Picks an entry with a chance proportional to its weight; weights below 1 count as 1.
     */
    fun randomWeight(list: List<VpnInfoEntity>): VpnInfoEntity? {
        if (list.isEmpty()) return null
        var pick = Random.nextInt(list.sumOf { it.weight.coerceAtLeast(1) })
        for (entity in list) {
            pick -= entity.weight.coerceAtLeast(1)
            if (pick < 0) return entity
        }
        return list.last()
    }
}
