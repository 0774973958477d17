package cn.com.talvevo.angel;

/**
 * The security engine handed out by {@link WSSign#SOF_GetInstance(String)}: it offers all the
 * SOF_* operations of WSSign. Creating it also runs the WSSign constructor, which sets up the
 * shared error table that SOF_GetInstance needs on its error paths.
 */
public class SOF_SecurityEngineDeal extends WSSign {}
