package database

/** The app's database: users, posts, statistics and the history sync. */
interface AppDatabase
