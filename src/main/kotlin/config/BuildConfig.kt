package config

/** The app's build values the screens show (the version name from the package). */
class BuildConfig(val versionName: String)
