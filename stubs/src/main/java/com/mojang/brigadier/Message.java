// Stand-in for Brigadier's Message: a text that an exception type carries.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
