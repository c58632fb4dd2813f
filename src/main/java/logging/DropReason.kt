package logging

/** Why events were dropped. */
enum class DropReason { INVALID_PAYLOD }
