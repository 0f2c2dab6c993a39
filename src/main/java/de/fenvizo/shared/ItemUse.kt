package de.fenvizo.shared

/** Result of trying to use an item. */
data class ItemUse(
    val outcome: ItemOutcome,
    val amount: Int = 0,
    val retryAtMillis: Long? = null,
    val loot: List<Loot> = emptyList(),
    val weapon: Int? = null,
)
