package storage

/**
 * Account groups that grant access to features; a user has a feature when the groups of their
 * parent account include its id.
 */
enum class PermissionGroups {
    /** Scanning with MiraVik Max sensors. */
    bdMax;

    /** The group id as the account service lists it. */
    fun id(): String = name
}
