package app.shared.entity

/** The audience of a ranking the user picks (view/manga/top/viewmodel/RankingViewModel.mapGender). */
enum class Gender {
    GENERAL,
    MALE,
    FEMALE,
    ORIGINAL,
    ZENKAN
}
