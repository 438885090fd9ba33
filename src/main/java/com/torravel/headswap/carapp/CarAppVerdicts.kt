package com.torravel.headswap.carapp

/**
 * "This build of this app is incompatible with Head Swap" — keyed by package and pinned to the
 * [CarAppTarget.versionCode] it was learned against. A refusal recorded for another build is not
 * returned for a new one.
 */
class CarAppVerdicts {
    private val refused = HashMap<String, Pair<Long, CarAppRefusal>>()

    @Synchronized fun refuse(t: CarAppTarget, why: CarAppRefusal) {
        // One entry per package: a later refusal replaces any earlier one, whichever build it was
        // recorded for.
        refused[t.pkg] = t.versionCode to why
    }

    /** The recorded refusal, but only for the [t]'s own [CarAppTarget.versionCode]. */
    @Synchronized fun refusal(t: CarAppTarget): CarAppRefusal? =
        refused[t.pkg]?.takeIf { it.first == t.versionCode }?.second

    /**
     * Drops the refusal for every build.
     */
    @Synchronized fun clear(pkg: String) { refused.remove(pkg) }
}
