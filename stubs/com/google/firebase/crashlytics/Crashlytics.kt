// Stand-in for Crashlytics' Kotlin entry point (see FirebaseCrashlytics.java).
package com.google.firebase.crashlytics

import com.google.firebase.Firebase

val Firebase.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics.getInstance()
