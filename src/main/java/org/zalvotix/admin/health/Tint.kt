package org.zalvotix.admin.health

/** The three looks a card can take. */
enum class Tint { CALM, NOTE, LOOK }
