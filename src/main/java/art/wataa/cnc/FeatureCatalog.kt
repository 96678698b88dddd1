/*
 * Declares a fixed, read-only catalog of feature sections. Each section holds titled groups of
 * item labels, built through the group helper below.
 */
package art.wataa.cnc

/**
 * Keys are section titles. mapOf keeps insertion order, so iterating the map yields sections in
 * the order written here, and a repeated key would silently replace the earlier entry.
 */
val features: Map<String, List<FeatureGroup>> = mapOf(
    "设备管理" to listOf(
        group("设备档案", "连接历史", "多机台切换", "型号识别与局域网发现"),
        group("连接与诊断盒", "发那科 FOCAS", "三菱 CNC", "Wi-Fi 与 BLE 配置", "断线重连与离线使用"),
    ),
    "梯形图" to listOf(
        group("读取与查看", "完整梯形图提取", "图形化显示", "PMC 路径切换", "触点与线圈状态"),
        group("搜索与分析", "地址搜索与交叉引用", "反向追踪", "自动注释与 R 地址推断", "功能模块分类"),
        group("版本与编辑", "版本对比", "离线编辑与 AI 辅助编辑", "编译", "在线修改与写入（远期，当前仅只读）", "授权上传"),
    ),
    "IO 监控" to listOf(
        group("实时信号", "PMC/PLC 地址批量读取", "实时刷新与变化高亮", "二进制与十六进制", "地址收藏"),
        group("记录与对比", "信号历史与导出", "正常与异常机台对比"),
    ),
    "物理 IO" to listOf(
        group("地址定位", "读取或导入 IO 分配表", "板卡及站号识别", "连接器与针脚", "端子、线号及执行机构"),
        group("硬件资料", "IO 板照片与标注", "LED 指示位置", "电气图与板卡维修资料", "现场学习与点位验证"),
    ),
    "参数管理" to listOf(
        group("读数与备份", "CNC、伺服、主轴及 PMC/PLC 参数", "K/D 数据、定时器和计数器", "间隙补偿、螺距补偿与轴配置", "IO 分配、宏变量、刀补及诊断参数", "一键提取与系统备份"),
        group("参数分析", "参数搜索与原厂解释", "历史快照与差异", "同型号参考统计", "AI 异常筛查与梯形图关联"),
    ),
    "AI 维修助手" to listOf(
        group("诊断与追踪", "读取报警与查询 PMC 地址", "梯形图搜索与反向追踪", "异常条件与连锁结果", "机床动作步骤识别"),
        group("证据与报告", "IO 点位与原厂手册", "同型号案例与信号对比", "黑匣子分析与现场检测", "维修报告及梯形图编辑建议"),
    ),
    "故障黑匣子" to listOf(
        group("采集记录", "独立连续采样", "信号变化、报警与运行状态", "负载、参数及梯形图版本变化"),
        group("故障回放", "报警前后快照", "循环存储与断电保护", "原厂 Trace 与 AI 回放", "离线导出与授权上传"),
    ),
    "维修知识库" to listOf(
        group("机床资料", "梯形图库和版本", "PMC/PLC 地址定义", "IO 分配、板卡和电气图", "参数、外部接口及原厂资料"),
        group("维修经验", "报警快照与维修案例", "动作流程与正常信号时序", "主轴、丝杆等部件寿命"),
    ),
    "个人中心" to listOf(
        group("设置与资料", "上传管理", "APP 更新"),
    ),
)

/**
 * Copies the vararg array into a List, so items keep argument order; a call with only a title
 * yields an empty list.
 */
fun group(title: String, vararg items: String) = FeatureGroup(title, items.toList())
