package com.zalvono.svslib.core.model

/**
 * Base of the list models: the id that the subclasses' equality, snapshots and adapters key on.
 */
open class BaseModel(val id: Int)
