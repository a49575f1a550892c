package ru.calrabex.diary.data
