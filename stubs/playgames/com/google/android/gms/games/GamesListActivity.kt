// Stand-in for Play Games' achievement and leaderboard screens (see PlayGames.kt): one plain page
// listing what the stand-in keeps.
package com.google.android.gms.games

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class GamesListActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title")
        setContentView(TextView(this).apply { text = intent.getStringArrayExtra("lines").orEmpty().joinToString("\n") })
    }
}
