package ru.calrabex.diary.domain
