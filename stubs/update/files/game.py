print("LongJu sample game")
