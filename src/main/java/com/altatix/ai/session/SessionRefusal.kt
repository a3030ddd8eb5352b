package com.altatix.ai.session

/** A request refused in words the model can act on; the session hands [message] back to it. */
class SessionRefusal(message: String) : RuntimeException(message)
