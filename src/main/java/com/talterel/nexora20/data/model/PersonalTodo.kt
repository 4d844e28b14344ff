package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * One personal To-Do item. Every field may be absent; reminder_datetime is the server's ISO text.
 */
data class PersonalTodo(
    val id: Long? = null,
    @SerializedName("task_title") val taskTitle: String? = null,
    val category: String? = null,
    val priority: String? = null,
    val status: String? = null,
    val bucket: String? = null,
    @SerializedName("due_date") val dueDate: String? = null,
    @SerializedName("reminder_datetime") val reminderDatetime: String? = null,
)

/**
 * Body of create and update; the quick-add path sets only the title.
 */
data class PersonalTodoRequest(
    @SerializedName("task_title") val taskTitle: String,
)

/**
 * List payload shared by the To-Do list and the due-reminders endpoint.
 */
data class PersonalTodoListData(
    val todos: List<PersonalTodo>? = null,
)
