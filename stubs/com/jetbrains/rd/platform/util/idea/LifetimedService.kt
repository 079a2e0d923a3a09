// Stand-in for the IDE host: the base class of its services.
package com.jetbrains.rd.platform.util.idea

abstract class LifetimedService
