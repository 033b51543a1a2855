// Stand-in for firebase-common's entry object (Firebase's services can't be had here): the
// receiver of the service extensions (Firebase.crashlytics, ...).
package com.google.firebase

object Firebase
