package e.d.e

/** The radio detail's name for the colour model (clusters §36: data/model/Colors' `e`). */
typealias e_2 = e
