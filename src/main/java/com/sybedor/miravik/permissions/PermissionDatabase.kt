/*
 * Declares an abstract Room database type with no members of its own.
 */
package com.sybedor.miravik.permissions

import androidx.room.RoomDatabase

abstract class PermissionDatabase : RoomDatabase()
