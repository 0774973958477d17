package cn.com.talvevo.angel;

public class SOF_SecurityEngineDeal {}
