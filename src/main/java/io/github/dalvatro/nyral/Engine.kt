package io.github.dalvatro.nyral

// 搜索引擎: 名称、搜索地址、首页与键
data class Engine(val name: String, val search: String, val home: String, val key: String = "")
