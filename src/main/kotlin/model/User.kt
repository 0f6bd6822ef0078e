package model

/** The account the settings top shows: signed in or not, its profile registered or not. */
data class User(
    val isLoggedIn: Boolean,
    val isRegistered: Boolean,
    val email: String?
)
