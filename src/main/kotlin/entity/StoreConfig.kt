package entity

/** The store tab's A/B-test settings; the default group has none. */
class StoreConfig
