package com.welderio.android.foundation.data

/** Translated skill name for a skill. The skill id is the stable key; unknown skills fall back to
 *  their catalog label. */
fun AgentSkill.displayLabel(): String = when (id) {
    "followup_draft" -> tr("skill.followup_draft")
    "knowledge_management" -> tr("skill.knowledge_management")
    "pdf_analysis" -> tr("skill.pdf_analysis")
    "sales_material" -> tr("skill.sales_material")
    "testing" -> tr("skill.testing")
    "faq_knowledge" -> tr("skill.faq_knowledge")
    "document_summary" -> tr("skill.document_summary")
    "clause_risk" -> tr("skill.clause_risk")
    "meeting_summary" -> tr("skill.meeting_summary")
    "api_monitoring" -> tr("skill.api_monitoring")
    "anomaly_detection" -> tr("skill.anomaly_detection")
    "code_analysis" -> tr("skill.code_analysis")
    "ticket_triage" -> tr("skill.ticket_triage")
    "cost_analysis" -> tr("skill.cost_analysis")
    "portfolio_notes" -> tr("skill.portfolio_notes")
    "debugging" -> tr("skill.debugging")
    "cashflow_analysis" -> tr("skill.cashflow_analysis")
    "company_research" -> tr("skill.company_research")
    "ticket_analysis" -> tr("skill.ticket_analysis")
    "reply_draft" -> tr("skill.reply_draft")
    "work_planning" -> tr("skill.work_planning")
    "financial_analysis" -> tr("skill.financial_analysis")
    "investment_report" -> tr("skill.investment_report")
    "risk_analysis" -> tr("skill.risk_analysis")
    "customer_research" -> tr("skill.customer_research")
    "anomaly_alerting" -> tr("skill.anomaly_alerting")
    "report_generation" -> tr("skill.report_generation")
    "filing_analysis" -> tr("skill.filing_analysis")
    "risk_detection" -> tr("skill.risk_detection")
    "risk_summary" -> tr("skill.risk_summary")
    "contract_review" -> tr("skill.contract_review")
    "document_compare" -> tr("skill.document_compare")
    "lead_research" -> tr("skill.lead_research")
    "deployment" -> tr("skill.deployment")
    "file_organization" -> tr("skill.file_organization")
    else -> label
}

/** Translated display name for a template, keyed on the stable template id (so the name follows
 *  the UI language). Custom (user-made) templates render their own [AgentTemplate.name]. */
fun AgentTemplate.displayName(): String = when (id) {
    "fullstack" -> tr("tpl.fullstack.name")
    "lawyer" -> tr("tpl.lawyer.name")
    "investment_analyst" -> tr("tpl.investment_analyst.name")
    "finance" -> tr("tpl.finance.name")
    "developer" -> tr("tpl.developer.name")
    "customer_service" -> tr("tpl.customer_service.name")
    "sre" -> tr("tpl.security.name")
    "sales" -> tr("tpl.sales.name")
    "security" -> tr("tpl.security.name")
    "assistant" -> tr("tpl.assistant.name")
    "researcher" -> tr("tpl.researcher.name")
    else -> name
}

/** Localized one-line role for a template by stable id; custom templates fall back to their own [role]. */
fun AgentTemplate.displayRole(): String = when (id) {
    "fullstack" -> tr("tpl.fullstack.role")
    "lawyer" -> tr("tpl.lawyer.role")
    "investment_analyst" -> tr("tpl.investment_analyst.role")
    "finance" -> tr("tpl.finance.role")
    "developer" -> tr("tpl.developer.role")
    "customer_service" -> tr("tpl.customer_service.role")
    "sre" -> tr("tpl.security.role")
    "sales" -> tr("tpl.sales.role")
    "security" -> tr("tpl.security.role")
    "assistant" -> tr("tpl.assistant.role")
    "researcher" -> tr("tpl.researcher.role")
    else -> role
}

/** Localized "what it does" description for a template by stable id; custom templates fall back. */
fun AgentTemplate.displayDescription(): String = when (id) {
    "lawyer" -> tr("tpl.lawyer.desc")
    "investment_analyst" -> tr("tpl.investment_analyst.desc")
    "finance" -> tr("tpl.finance.desc")
    "developer" -> tr("tpl.developer.desc")
    "customer_service" -> tr("tpl.customer_service.desc")
    "sales" -> tr("tpl.sales.desc")
    "security" -> tr("tpl.security.desc")
    "assistant" -> tr("tpl.assistant.desc")
    "researcher" -> tr("tpl.researcher.desc")
    else -> description
}

/** Localized workflow for a template by stable id; custom templates fall back to their own. */
fun AgentTemplate.displayWorkflow(): List<String> = when (id) {
    "lawyer" -> listOf(tr("wf.lawyer.1"), tr("wf.lawyer.2"), tr("wf.lawyer.3"), tr("wf.lawyer.4"))
    "investment_analyst" -> listOf(tr("wf.investment_analyst.1"), tr("wf.investment_analyst.2"), tr("wf.investment_analyst.3"), tr("wf.investment_analyst.4"))
    "finance" -> listOf(tr("wf.finance.1"), tr("wf.finance.2"), tr("wf.finance.3"), tr("wf.finance.4"))
    "developer" -> listOf(tr("wf.developer.1"), tr("wf.developer.2"), tr("wf.developer.3"), tr("wf.developer.4"))
    "customer_service" -> listOf(tr("wf.customer_service.1"), tr("wf.customer_service.2"), tr("wf.customer_service.3"), tr("wf.customer_service.4"))
    "sales" -> listOf(tr("wf.sales.1"), tr("wf.sales.2"), tr("wf.sales.3"), tr("wf.sales.4"))
    "security" -> listOf(tr("wf.security.1"), tr("wf.security.2"), tr("wf.security.3"), tr("wf.security.4"))
    "assistant" -> listOf(tr("wf.assistant.1"), tr("wf.assistant.2"), tr("wf.assistant.3"))
    "researcher" -> listOf(tr("wf.researcher.1"), tr("wf.researcher.2"), tr("wf.researcher.3"), tr("wf.researcher.4"))
    else -> workflow ?: emptyList()
}

/** The recommended runtime names for a template, rendered through [RuntimeName] rather than raw ids. */
val AgentTemplate.recommendedRuntimeNames: List<String>
    get() = (recommendedRuntimes ?: emptyList()).map { RuntimeName.friendly(it) }

/** Localized "what this Agent needs" capability list for a template. Custom (user-made) templates
 *  with no catalogue entry fall back to their own [requiredCapabilities]. */
fun AgentTemplate.displayCapabilities(): List<String> = when (id) {
    "lawyer" -> listOf(tr("need.folder_contracts"), tr("need.runtime"))
    "investment_analyst" -> listOf(tr("need.folder_filings"), tr("need.runtime"))
    "finance" -> listOf(tr("need.folder_sheets"), tr("need.runtime"))
    "developer" -> listOf(tr("need.folder"), tr("need.runtime_dev"))
    "customer_service" -> listOf(tr("need.folder_tickets"), tr("need.runtime"))
    "sales" -> listOf(tr("need.folder_customers"), tr("need.runtime"))
    "security" -> listOf(tr("need.folder"), tr("need.runtime"), tr("need.network_watch"))
    "assistant" -> listOf(tr("need.folder"), tr("need.runtime"))
    "researcher" -> listOf(tr("need.folder_material"), tr("need.runtime"))
    else -> requiredCapabilities ?: emptyList()
}
