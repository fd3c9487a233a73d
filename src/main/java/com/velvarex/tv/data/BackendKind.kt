package com.velvarex.tv.data

/** Which of the supported IPTV backend protocols this account uses. */
enum class BackendKind { XTREAM, STALKER }
