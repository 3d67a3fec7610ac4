Columns of coloured blocks creep down from the top. Keep them off the red line.
4 and 6 or left and right move you under a column. You wrap round at the edges.
5 or fire picks up the lowest run of one colour in your column. A bomb is picked up alone.
5 again puts the blocks you hold back under the lowest block of the column you stand under.
Four or more touching blocks of one colour clear: 10 points a block, 15 for six or more, 20 for eight or more, 30 for ten or more.
When blocks close up and clear again, that is a combo: 500 points times the combo, and the board lifts a row.
A bomb put back clears its whole column.
Clear the target number of blocks shown at the top left to finish the level. Every second level unlocks a picture in the gallery.
A block on the red line when the rows move down ends the game.
Either soft key pauses the game.
