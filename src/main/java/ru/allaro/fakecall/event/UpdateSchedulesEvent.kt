package ru.allaro.fakecall.event

/** Posted whenever a schedule is saved or removed, so the lists reload. */
class UpdateSchedulesEvent
