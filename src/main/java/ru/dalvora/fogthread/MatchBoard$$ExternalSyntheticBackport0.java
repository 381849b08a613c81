package ru.dalvora.fogthread;

/**
 * Declares no members, so it carries neither state nor behaviour.
 */
public final class MatchBoard$$ExternalSyntheticBackport0 {}
