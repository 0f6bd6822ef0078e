package e.d.e

/** The radio detail's name for the colour model `e`, one colour of data/model/Colors. */
typealias e_2 = e
