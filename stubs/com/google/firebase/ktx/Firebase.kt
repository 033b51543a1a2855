// Stand-in for firebase-common-ktx's entry object (Firebase's services can't be had here): the
// receiver of the older ktx service extensions (Firebase.database from firebase-database-ktx).
package com.google.firebase.ktx

object Firebase
