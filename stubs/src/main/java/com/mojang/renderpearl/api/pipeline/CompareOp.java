// Stand-in of the host (Minecraft): depth comparison.
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp { GREATER_THAN_OR_EQUAL }
