/*
 * Holds a user's follower and following counts as one value.
 */
package entities

data class FollowStatistic(val followerCount: Int, val followingCount: Int)
