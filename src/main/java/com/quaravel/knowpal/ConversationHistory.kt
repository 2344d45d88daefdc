/*
 * Provides two Compose dialogs for mediation conversations: one for naming a new conversation and
 * a history modal that switches between a record list and one record's detail view. Both read
 * their data from parameters and report actions through callbacks, so the caller owns the records,
 * loading flag, error text and title text. The history modal keeps only the selected id and the
 * record pending deletion as local state. Shared helpers map status strings to labels and format
 * stored timestamps.
 */
package com.quaravel.knowpal

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Only three status strings have their own label; any other value, including an empty one, falls
 * through to the AI label.
 */
fun conversationStatusLabel(status: String): String = when(status){
    "waiting" -> "等待人工调解"
    "human" -> "人工调解中"
    "closed" -> "会话已结束"
    else -> "AI调解"
}

/**
 * Parses an offset timestamp, moves it to the device zone and formats it to minutes. If parsing
 * fails, the raw text is shown with 'T' replaced by a space and cut to 19 characters. A blank
 * value gets a placeholder.
 */
private fun recordTime(value:String):String = if(value.isBlank()) "时间未记录" else runCatching{OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))}.getOrElse{value.replace('T',' ').take(19)}

@Composable
fun NewConversationDialog(
    title:String,
    onTitleChange:(String)->Unit,
    busy:Boolean,
    error:String,
    onClose:()->Unit,
    onConfirm:()->Unit
) {
    // The collapsed text is used only for the counter and the 64 limit; the caller still receives
    // the raw text through onTitleChange and onConfirm takes no argument. For example, "  a   b "
    // collapses to "a b" and counts 3.
    val clean=title.trim().replace(Regex("\\s+")," ")
    // Counting code points makes a character outside the BMP, such as an emoji, count as one
    // rather than two.
    val length=clean.codePoints().count()
    // An empty title passes this check, so the confirm button stays enabled for it. Control
    // characters are checked on the raw input, not the collapsed text.
    val valid=length <= 64 && title.none{it.isISOControl()}
    // While busy, outside taps, cancel and the text field are all disabled, so the dialog can't
    // close mid-request.
    AlertDialog(
        onDismissRequest={if(!busy)onClose()},
        confirmButton={TextButton(onClick=onConfirm, enabled=!busy && valid){Text(if(busy)"正在创建…" else "创建对话")}},
        dismissButton={TextButton(onClick=onClose, enabled=!busy){Text("取消")}},
        title={Text("新建对话")},
        text={
            Column(verticalArrangement=Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value=title,
                    onValueChange=onTitleChange,
                    modifier=Modifier.fillMaxWidth(),
                    enabled=!busy,
                    label={Text("对话名称")},
                    placeholder={Text("例如：同事协作的一次误会")},
                    supportingText={Text(if(valid)"$length / 64" else "请输入不超过64字符的单行名称")},
                    isError=!valid,
                    singleLine=true
                )
                if(error.isNotBlank()) Text(error,color=MaterialTheme.colorScheme.error)
            }
        }
    )
}

@Composable
fun ConversationHistoryModal(
    records:List<ConversationRecord>,
    loading:Boolean,
    error:String,
    onClose:()->Unit,
    onRetry:()->Unit,
    onContinue:(String)->Unit,
    onDelete:(String)->Unit,
    onStartNew:()->Unit
) {
    // Storing the id rather than the record means each recomposition looks up the current object
    // in records. If a reload drops that id, selected becomes null and the list view returns.
    var selectedId by remember{mutableStateOf<String?>(null)}
    var deleteRecord by remember{mutableStateOf<ConversationRecord?>(null)}
    val selected=records.firstOrNull{it.id==selectedId}
    // Back is intercepted only while a detail is open and goes back to the list.
    BackHandler(selected != null){selectedId=null}
    // deleteRecord is cleared before onDelete runs, so the confirmation closes at once. The record
    // captured here keeps its id even if records change meanwhile.
    deleteRecord?.let { record ->
        AlertDialog(
            onDismissRequest={if(!loading) deleteRecord=null},
            confirmButton={
                TextButton(
                    onClick={deleteRecord=null;onDelete(record.id)},
                    enabled=!loading
                ){Text("永久删除")}
            },
            dismissButton={TextButton(onClick={deleteRecord=null}, enabled=!loading){Text("取消")}},
            title={Text("删除对话")},
            text={
                val name=record.title.ifBlank{"情感调解"}
                val humanHint=if(record.status in listOf("waiting","human")) "本次人工调解也会结束。" else ""
                Text("将删除“$name”的全部会话内容与关联人工调解记录，无法恢复。其他会话与已使用的额度会保留。$humanHint")
            }
        )
    }
    // The label and click lambda passed to ModalSheet depend on state. While loading, the click
    // does nothing. In the detail view of a record that isn't closed, it continues that record. In
    // every other case, it starts a new conversation.
    ModalSheet(if(selected==null) "情感空间记录" else "对话详情", onClose, if(loading) "正在加载…" else if(selected!=null && selected.status!="closed") "继续这次调解" else "新建对话", {if(!loading) if(selected!=null && selected.status!="closed") onContinue(selected.id) else onStartNew()}) {
        if(loading){CircularProgressIndicator();Text("正在加载调解记录…")}
        if(error.isNotBlank()){
            Text(error,color=MaterialTheme.colorScheme.error)
            TextButton(onClick=onRetry,enabled=!loading){Text("重新加载")}
        }
        if(selected==null){
            // The empty-list hint appears only when nothing is loading and there is no error, so
            // it can't mask a failed fetch.
            if(!loading && error.isBlank() && records.isEmpty()) Text("暂无调解记录。开始调解后，真实会话会保存在这里。")
            for(item in records) Card(Modifier.fillMaxWidth().clickable(enabled=!loading){selectedId=item.id}){
                Column(Modifier.padding(16.dp),verticalArrangement=Arrangement.spacedBy(8.dp)){
                    Text(item.title.ifBlank{"情感调解"},fontWeight=FontWeight.SemiBold,overflow=TextOverflow.Ellipsis,maxLines=2)
                    Text("${conversationStatusLabel(item.status)} · ${item.messages.size} 条消息")
                    // The list shows the last update time, falling back to the creation time,
                    // while the detail view shows only the creation time.
                    Text(recordTime(item.updatedAt.ifBlank{item.createdAt}))
                    item.messages.lastOrNull()?.let{Text(if(it.retracted)"消息已撤回" else it.text,overflow=TextOverflow.Ellipsis,maxLines=2)}
                    Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceBetween,verticalAlignment=Alignment.Top){
                        TextButton(onClick={selectedId=item.id},enabled=!loading){Text("查看详情")}
                        TextButton(onClick={deleteRecord=item},enabled=!loading){Text("删除")}
                    }
                }
            }
        } else {
            Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceBetween,verticalAlignment=Alignment.CenterVertically){
                TextButton(onClick={selectedId=null}){Text("‹ 返回")}
                TextButton(onClick={deleteRecord=selected},enabled=!loading){Text("删除")}
            }
            Text(selected.title.ifBlank{"情感调解"},fontWeight=FontWeight.SemiBold)
            Text("${conversationStatusLabel(selected.status)} · ${recordTime(selected.createdAt)}")
            if(selected.messages.isEmpty()) Text("这次会话尚未发送消息。")
            for(message in selected.messages) Card(Modifier.fillMaxWidth()){
                Column(Modifier.padding(14.dp),verticalArrangement=Arrangement.spacedBy(6.dp)){
                    Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceBetween,verticalAlignment=Alignment.Top){
                        // "assistant" and "ai" both map to the assistant label. Any unknown role
                        // is shown as the system.
                        Text(when(message.role){"user"->"我";"assistant","ai"->"知伴";"mediator"->"人工调解员";else->"系统"},fontWeight=FontWeight.SemiBold);Text(recordTime(message.createdAt))
                    }
                    if(message.retracted) Text("消息已撤回") else {
                        // Retracted messages hide their quote and text. Other messages are wrapped
                        // for selection so the quote and body can be copied.
                        SelectionContainer{Column(verticalArrangement=Arrangement.spacedBy(6.dp)){if(message.quotedText.isNotBlank())Text("引用："+message.quotedText);Text(message.text)}}
                    }
                }
            }
            // The summary section appears only when the record has a non-blank summary.
            if(selected.completedSummary.isNotBlank()){Text("调解总结",fontWeight=FontWeight.SemiBold);SelectionContainer{Text(selected.completedSummary)}}
        }
    }
}
