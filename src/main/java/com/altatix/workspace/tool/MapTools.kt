package com.altatix.workspace.tool

import com.altatix.workspace.ProjectMapFacts

/** The map's facts, or a refusal when no map is available. */
internal fun facts(map: () -> ProjectMapFacts?): ProjectMapFacts =
    map() ?: throw refusal(
        "The codebase map is not available here.",
        "list_files and describe_class show the structure instead.",
    )
