/*
 * Fixed set of reasons a sign-up failure can be reported with.
 */
package com.sybedor.miravik.auth.authapiwrapper.signup

enum class SignUpFailureReason {
    GENERIC, INVALID_EMAIL, EMAIL_IN_USE, WEAK_PASSWORD
}
