package com.telvavex.android

/** One lazily created owner for process-scoped state. */
class ProcessOwner<T : Any> {
    @Volatile
    private var instance: T? = null
    fun getOrCreate(factory: () -> T): T = instance ?: synchronized(this) { instance ?: factory().also { instance = it } }
}
