package org.zalvotix.admin.install

/**
 * L'avancement de l'assistant dans le chemin en cours.
 */
class Progress(
    val index: Int,               // étape courante (à partir de 0)
    val total: Int,               // nombre d'étapes du chemin
    val title: String,            // ce qu'on dit de l'étape, en mot de l'admin
    val done: List<Boolean>,      // fait / pas fait, par étape
    val names: List<String> = emptyList(), // les noms des étapes du chemin, dans l'ordre
)
