package pt.aldalor.thesam.bd

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The leading space is part of the output, as in " 14:05, 03 Mar". Month names follow the device
 * locale.
 */
val dateAndTimeFormat = SimpleDateFormat(" HH:mm, dd MMM",Locale.getDefault())

// Function form read by SocialFeed.kt; the JVM name keeps it apart from the property's getter.
@JvmName("dateAndTimeFormatFun") fun getDateAndTimeFormat() = dateAndTimeFormat
