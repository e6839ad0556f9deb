package com.altatix.cache

import java.time.Duration

/**
 * A space's rules. They can differ between sibling spaces.
 *
 * @param idle Collect a scope, all of it, that has not been read for this long.
 * @param age The longest content is kept.
 */
public data class DiskPolicy(
    public val idle: Duration? = null,
    public val age: Duration? = null,
) {
    init {
        // toMillis truncates, so anything under one millisecond, zero or negative is rejected.
        require(idle == null || idle.toMillis() > 0) { "idle must be a millisecond or more" }
        require(age == null || age.toMillis() > 0) { "age must be a millisecond or more" }
    }
}
