package com.landeria.onepassword.control

const val gapWidth = 20

/**
 * With the gap at 20, the stripe is 4.
 */
const val stripeWidth = gapWidth / 5

const val baseIndent = 75
