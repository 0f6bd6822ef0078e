package jp.co.obnoto.mangapark.infra.repository

/** The series pages' name for the legacy repository, domain.repository.LegacyMangaRepository. */
typealias LegacyMangaRepository2 = jp.co.obnoto.mangapark.domain.repository.LegacyMangaRepository
