// Stand-in for firebase-common-ktx's Firebase object (receiver of Firebase.remoteConfig): the real library is
// not served by any registry reachable here.
package com.google.firebase.ktx

object Firebase
