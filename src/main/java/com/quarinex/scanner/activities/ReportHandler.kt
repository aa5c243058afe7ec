package com.quarinex.scanner.activities

import com.quarinex.scanner.gui.socialfeed.post.PostActionListener
import com.quarinex.scanner.persisting.firestore.await
import com.quarinex.scanner.persisting.firestore.database.FirestoreDatabase
import com.google.firebase.firestore.Query
import database.AppDatabase
import df.Post
import feed.Feed
import feed.FeedItem
import feed.FeedSource
import ke.FeedVariety
import social.PostBase
import social.SocialUser
import java.util.Date

/** A user shown where a feed shows posts: the reports on a user are listed under them. */
class ReportedUserPost(val user: SocialUser) : PostBase() {
    override val id: String get() = user.id
}

/** One report: its reporter is the card's author, its reason the text. */
class ReportEntry(override val id: String) : PostBase()

/** The reports filed on one post (or on the user of a [ReportedUserPost]), newest first, below the reported item. */
class ReportHandler(private val db: AppDatabase, override val listener: PostActionListener, private val post: PostBase) : FeedSource {
    override val variety = FeedVariety(FeedVariety.Style.default())

    override suspend fun loadFeed(): Feed {
        val head = when (post) {
            is Post -> FeedItem.of(post)
            is ReportedUserPost -> FeedItem(post, post.user, post.user.userDescription, null)
            else -> FeedItem(post, null, null, null)
        }
        val store = db as FirestoreDatabase
        val reports = store.firestore.collection("reports")
            .whereEqualTo("kind", if (post is ReportedUserPost) "user" else "post")
            .whereEqualTo("target", post.id)
            .orderBy("time", Query.Direction.DESCENDING).get().await().documents
        return Feed(listOf(head) + reports.map {
            FeedItem(ReportEntry(it.id), it.getString("reporter")?.let { id -> store.user(id) }, it.getString("text"), it.getLong("time")?.let(::Date))
        })
    }
}
